package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 Wireless Messaging API (see Message): a message that carries text.
 */
public interface TextMessage extends Message {

    /**
     * The JSR-120 interface also has getPayloadText, which this stub lacks.
     */
    void setPayloadText(String data);
}
