/*
 * Resource entry in a response, giving access to its id, hash, file name, extension, media type,
 * type, size, length and pixel dimensions. Each accessor forwards to FTResponse's typed property
 * getter or setter under a fixed key, so the values live in the inherited store and not in fields
 * of this class.
 */
package jalredor.valueObjects;

import jalredor.FTResponse;

public class FTResponseResource extends FTResponse {

    public int getId(){
        return getPropertyInt("Id");
    }

    public void setId(int id) {
        setPropertyInt("Id", id);
    }

    public String getHash() {
        return getPropertyString("Hash");
    }

    public void setHash(String hash) {
        setPropertyString("Hash", hash);
    }

    public String getExtension() {
        return getPropertyString("Extension");
    }

    public void setExtension(String extension) {
        setPropertyString("Extension", extension);
    }

    public String getFileName() {
        return getPropertyString("FileName");
    }

    public void setFileName(String fileName) {
        setPropertyString("FileName", fileName);
    }

    public String getMediaType() {
        return getPropertyString("MediaType");
    }

    public void setMediaType(String mediaType) {
        setPropertyString("MediaType", mediaType);
    }

    public String getType() {
        return getPropertyString("Type");
    }

    public void setType(String type) {
        setPropertyString("Type", type);
    }

    /**
     * Size, Length, PixelWidth and PixelHeight, like Id, use the int accessors, while the
     * remaining keys use the string ones; a getter and its setter must keep the same key literal
     * to see each other's value.
     */
    public int getSize() {
        return getPropertyInt("Size");
    }

    public void setSize(int size) {
        setPropertyInt("Size", size);
    }

    public int getLength() {
        return getPropertyInt("Length");
    }

    public void setLength(int length) {
        setPropertyInt("Length", length);
    }

    public int getPixelWidth() {
        return getPropertyInt("PixelWidth");
    }

    public void setPixelWidth(int pixelWidth) {
        setPropertyInt("PixelWidth", pixelWidth);
    }

    public int getPixelHeight() {
        return getPropertyInt("PixelHeight");
    }

    public void setPixelHeight(int pixelHeight) {
        setPropertyInt("PixelHeight", pixelHeight);
    }
}
