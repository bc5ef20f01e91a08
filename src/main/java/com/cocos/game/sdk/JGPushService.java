/*
 * Empty subclass of the SDK's common service that adds no behaviour.
 */
package com.cocos.game.sdk;

import com.brinomex.privates.common.component.MTCommonService;

public class JGPushService extends MTCommonService {
}
