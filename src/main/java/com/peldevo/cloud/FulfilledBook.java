package com.peldevo.cloud;

/**
 * A book fulfilled for one user. Besides the common book fields it holds the owner
 * ("user_uuid"), the thumbnail and media links, and the fulfillment and transaction IDs.
 */
public class FulfilledBook
    extends Book
{

    private String userUUID;

    private String thumbnailLink;

    private String mediaLink;

    private String fulfillment;

    private String transaction;

    public String getUserUUID()
    {
        return userUUID;
    }

    public void setUserUUID(String userUUID)
    {
        this.userUUID = userUUID;
    }

    public String getThumbnailLink()
    {
        return thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink)
    {
        this.thumbnailLink = thumbnailLink;
    }

    public String getMediaLink()
    {
        return mediaLink;
    }

    public void setMediaLink(String mediaLink)
    {
        this.mediaLink = mediaLink;
    }

    public String getFulfillment()
    {
        return fulfillment;
    }

    public void setFulfillment(String fulfillment)
    {
        this.fulfillment = fulfillment;
    }

    public String getTransaction()
    {
        return transaction;
    }

    public void setTransaction(String transaction)
    {
        this.transaction = transaction;
    }

}
