/*
 * Chatbot container whose company and job texts are read from content properties by key.
 */
package com.alsator.p865.valueObjects;

public class ContainerChatbot extends ContainerBase
{
    public String getCompany() {
        return readProperty("Company");
    }

    public String getJob() {
        return readProperty("Job");
    }

}
