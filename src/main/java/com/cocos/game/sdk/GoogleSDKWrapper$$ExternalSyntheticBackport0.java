package com.cocos.game.sdk;

/**
 * Declares no fields, constructors or methods, so it holds no state and offers no behavior.
 */
public final class GoogleSDKWrapper$$ExternalSyntheticBackport0 {}
