/*
 * Mutable data holder describing one configurable field of a ticket form: its id, type, display
 * and raw titles and description, ordering position, agent and portal flags, a validation pattern,
 * a tag, creation and update stamps, and a list of selectable options. Each private field has a
 * plain setter and getter that store and return it unchanged, with no checks or conversion.
 * Accessor names keep the underscores of the field names, so raw_title is reached through
 * setRaw_title and getRaw_title, and boolean getters use the get prefix rather than is.
 */
package com.selnevex.bean;

import java.util.List;

public class FeedbackTicket {
    /**
     * Nothing here checks or derives a value; fields left unset stay at Java defaults, so strings
     * and the option list are null, ints are 0 and booleans are false.
     */
    private String url;
    private int id;
    private String type;
    private String title;
    private String raw_title;
    private String description;
    private String raw_description;
    private int position;
    private boolean active;
    private boolean required;
    private boolean collapsed_for_agents;
    /**
     * Kept as text; this class never compiles or applies the pattern.
     */
    private String regexp_for_validation;
    private String title_in_portal;
    private String raw_title_in_portal;
    private boolean visible_in_portal;
    private boolean editable_in_portal;
    private boolean required_in_portal;
    private String tag;
    /**
     * Timestamps are held as strings and are not parsed here, so any ordering or comparison has to
     * be done by the caller.
     */
    private String created_at;
    private String updated_at;
    private boolean removable;
    /**
     * The setter stores the given list reference and the getter returns that same reference, so
     * changes made through either are seen by every holder of the list.
     */
    private List<CustomFieldOptions> custom_field_options;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setRaw_title(String raw_title) {
        this.raw_title = raw_title;
    }

    public String getRaw_title() {
        return raw_title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setRaw_description(String raw_description) {
        this.raw_description = raw_description;
    }

    public String getRaw_description() {
        return raw_description;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Boolean accessors are named getActive, getRequired and so on rather than isActive; anything
     * that binds by accessor name has to use these spellings.
     */
    public boolean getActive() {
        return active;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getRequired() {
        return required;
    }

    public void setCollapsed_for_agents(boolean collapsed_for_agents) {
        this.collapsed_for_agents = collapsed_for_agents;
    }

    public boolean getCollapsed_for_agents() {
        return collapsed_for_agents;
    }

    public void setRegexp_for_validation(String regexp_for_validation) {
        this.regexp_for_validation = regexp_for_validation;
    }

    public String getRegexp_for_validation() {
        return regexp_for_validation;
    }

    public void setTitle_in_portal(String title_in_portal) {
        this.title_in_portal = title_in_portal;
    }

    public String getTitle_in_portal() {
        return title_in_portal;
    }

    public void setRaw_title_in_portal(String raw_title_in_portal) {
        this.raw_title_in_portal = raw_title_in_portal;
    }

    public String getRaw_title_in_portal() {
        return raw_title_in_portal;
    }

    public void setVisible_in_portal(boolean visible_in_portal) {
        this.visible_in_portal = visible_in_portal;
    }

    public boolean getVisible_in_portal() {
        return visible_in_portal;
    }

    public void setEditable_in_portal(boolean editable_in_portal) {
        this.editable_in_portal = editable_in_portal;
    }

    public boolean getEditable_in_portal() {
        return editable_in_portal;
    }

    public void setRequired_in_portal(boolean required_in_portal) {
        this.required_in_portal = required_in_portal;
    }

    public boolean getRequired_in_portal() {
        return required_in_portal;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public boolean getRemovable() {
        return removable;
    }

    public void setCustom_field_options(List<CustomFieldOptions> custom_field_options) {
        this.custom_field_options = custom_field_options;
    }

    public List<CustomFieldOptions> getCustom_field_options() {
        return custom_field_options;
    }
}
