/*
 * Link container carrying an answer string held in a field, not in the content properties.
 */
package com.alsator.p865.valueObjects;

public class ContainerChatbotAnswerBase extends ContainerLink {

    private String _answer;

    public String getAnswer() { return _answer; }
    public void setAnswer(String value) { _answer = value; }
}
