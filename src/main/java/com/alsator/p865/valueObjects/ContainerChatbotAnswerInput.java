/*
 * Answer subtype with no added members, distinguishable from option answers by type.
 */
package com.alsator.p865.valueObjects;

public class ContainerChatbotAnswerInput extends ContainerChatbotAnswerBase {

}
