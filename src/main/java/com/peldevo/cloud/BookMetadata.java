/*
 * Holds seven Dublin Core values of a book as mutable strings, filled either all at once through
 * the full constructor or field by field through the setters after the empty constructor.
 */
package com.peldevo.cloud;

/**
 * The Dublin Core metadata of a book, as the "metadata" object of the SToPR JSON.
 */
public class BookMetadata
{

    /**
     * No field is checked or defaulted: null stays null, unlike the books table, where the title
     * and format columns default to an empty string.
     */
    private String title;

    private String creator;

    private String publisher;

    private String description;

    private String language;

    private String format;

    private String identifier;

    /**
     * Leaves every field null until the setters are called.
     */
    public BookMetadata()
    {
    }

    /**
     * Arguments come in the order title, creator, publisher, description, language, format,
     * identifier; all are strings, so swapping two still compiles. Any of them may be null.
     */
    public BookMetadata(String title,
                        String creator,
                        String publisher,
                        String description,
                        String language,
                        String format,
                        String identifier)
    {
        this.title = title;
        this.creator = creator;
        this.publisher = publisher;
        this.description = description;
        this.language = language;
        this.format = format;
        this.identifier = identifier;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getCreator()
    {
        return creator;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

}
