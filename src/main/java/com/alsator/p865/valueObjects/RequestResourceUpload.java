/*
 * Upload request with only the paths and progress of RequestBaseFile.
 */
package com.alsator.p865.valueObjects;

public class RequestResourceUpload extends RequestBaseFile
{
}
