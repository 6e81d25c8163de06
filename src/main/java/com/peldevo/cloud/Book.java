/*
 * Holds the fields shared by every SToPR book as plain mutable properties, for concrete book types
 * such as FulfilledBook to extend; the writer reads them through the getters.
 */
package com.peldevo.cloud;

/**
 * The fields every SToPR book carries. JSONWriter writes them under "uuid", "distributor",
 * "resource", "modified.$date", "_links.self.href" and "metadata".
 */
public abstract class Book
{

    private String uuid;

    private String distributor;

    private String resource;

    /**
     * -1 marks an unset date, which JSONWriter leaves out.
     */
    private long dateModified = -1;

    private String selfLink;

    /**
     * Nothing here requires this to be set; it holds the Dublin Core values written as the nested
     * metadata object.
     */
    private BookMetadata metadata;

    public String getUUID()
    {
        return uuid;
    }

    public void setUUID(String uuid)
    {
        this.uuid = uuid;
    }

    public String getDistributor()
    {
        return distributor;
    }

    public void setDistributor(String distributor)
    {
        this.distributor = distributor;
    }

    public String getResource()
    {
        return resource;
    }

    public void setResource(String resource)
    {
        this.resource = resource;
    }

    public long getDateModified()
    {
        return dateModified;
    }

    /**
     * Passing -1 marks the date unset again; any other value is stored as given, with no unit or
     * range check.
     */
    public void setDateModified(long dateModified)
    {
        this.dateModified = dateModified;
    }

    public String getSelfLink()
    {
        return selfLink;
    }

    public void setSelfLink(String selfLink)
    {
        this.selfLink = selfLink;
    }

    public BookMetadata getMetadata()
    {
        return metadata;
    }

    public void setMetadata(BookMetadata metadata)
    {
        this.metadata = metadata;
    }

}
