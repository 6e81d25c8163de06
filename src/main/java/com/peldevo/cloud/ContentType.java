/*
 * Enumerates the content kinds the cloud code handles, pairing each with its MIME type and a file
 * extension written without a leading dot.
 */
package com.peldevo.cloud;

public enum ContentType
{

    JPEG("image/jpeg", "jpg"),

    GIF("image/gif", "gif"),

    PNG("image/png", "png"),

    EPUB("application/epub+zip", "epub"),

    PDF("application/pdf", "pdf"),

    ;

    private final String mime;

    private final String fileExtension;

    ContentType(String mime, String ext)
    {
        this.mime = mime;
        this.fileExtension = ext;
    }

    public String mime()
    {
        return mime;
    }

    public String fileExtension()
    {
        return fileExtension;
    }

}
