/*
 * Folder container reading a language's two-letter code, two color strings, and polling and
 * question URLs from content properties by key. The colors come back as raw text, unparsed.
 */
package com.alsator.p865.valueObjects;

public class ContainerLanguage extends ContainerFolder
{

    public String getTwoDigitISOCode() {
        return readProperty("TwoDigitISOCode");
    }

    public String getColor1String() {
        return readProperty("Color1");
    }

    public String getColor2String() {
        return readProperty("Color2");
    }

    public String getUrlPolling() {
        return readProperty("URLPolling");
    }

    public String getUrlQuestions() {
        return readProperty("URLQuestions");
    }

}
