// Stand-in for the platform's AsynMessage: a message of some type with a body, for the push queue.
package kd.bos.entity.api;

public class AsynMessage {
    private String messageType;
    private String body;

    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
}
