/*
 * Answer subtype adding a Text value read from the content properties.
 */
package com.alsator.p865.valueObjects;

public class ContainerChatbotAnswerOption extends ContainerChatbotAnswerBase {

    public String getText() {
        return readProperty("Text");
    }

}
