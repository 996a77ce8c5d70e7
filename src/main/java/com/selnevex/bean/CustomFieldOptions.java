package com.selnevex.bean;

/**
 * One option of a ticket field, as the helpdesk lists it.
 */
public class CustomFieldOptions {
    private long id;
    private String name;
    private String value;
}
