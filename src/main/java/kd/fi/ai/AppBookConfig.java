package kd.fi.ai;

import java.io.Serializable;

/**
 * How the bills of one business application find their business book: the book entity the
 * application registers, the field of that entity holding the org and the one holding the book
 * type, and the entity of the book types.
 */
public class AppBookConfig implements Serializable {

    /**
     * All fields are public and final and are not checked, so the object does not change after
     * construction.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Number of the business application.
     */
    public final String appNumber;

    /**
     * Entity of the application's business books.
     */
    public final String bookEntity;

    /**
     * Entity of the book types, or null when the book entity has no book type reference.
     */
    public final String bookTypeEntity;

    /**
     * Entity of the orgs the books belong to, when registered.
     */
    public final String bookOrgEntity;

    /**
     * Field of the book entity holding the org.
     */
    public final String bookEntityOrgField;

    /**
     * Field of the book entity holding the book type.
     */
    public final String bookEntityTypeField;

    public AppBookConfig(String appNumber, String bookEntity, String bookTypeEntity, String bookOrgEntity,
            String bookEntityOrgField, String bookEntityTypeField) {
        this.appNumber = appNumber;
        this.bookEntity = bookEntity;
        this.bookTypeEntity = bookTypeEntity;
        this.bookOrgEntity = bookOrgEntity;
        this.bookEntityOrgField = bookEntityOrgField;
        this.bookEntityTypeField = bookEntityTypeField;
    }
}
