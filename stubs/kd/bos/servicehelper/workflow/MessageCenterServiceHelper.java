// Stand-in for the platform: the message centre: messages are recorded as sent.
package kd.bos.servicehelper.workflow;

import host.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static void sendMessage(MessageInfo message) {
        Store.send("messagecenter", message);
    }
}
