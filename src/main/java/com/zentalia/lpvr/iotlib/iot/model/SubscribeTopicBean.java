/*
 * Holds a parsed shadow document in three nested levels: state, then desired, then the command
 * fields, with the place ids kept in a list. The classes have getters only, so every value comes
 * from parsing the JSON. Any level that the JSON leaves out stays null, so callers must check
 * state and desired before they read a field.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

import java.util.List;

/**
 * A shadow update/accepted document: {"state":{"desired":{...}}}. The nested classes are static so
 * that Gson can fill them.
 */
@NotProguard
public class SubscribeTopicBean {
    /**
     * Null when the document has no state object.
     */
    private StateBean state;

    public StateBean getState() {
        return state;
    }

    @NotProguard
    public static class StateBean {
        /**
         * Null when state carries no desired object, for example a document that only reports
         * values.
         */
        private DesiredBean desired;

        public DesiredBean getDesired() {
            return desired;
        }

        /**
         * The command: simpleCard names the action (NavigateAction, PageAction, CallAction) and the
         * other fields carry its values.
         */
        @NotProguard
        public static class DesiredBean {
            private String origin;
            private String simpleCard;
            private String navigateValue;
            /**
             * Kept as the text that arrives; a caller that needs a number must parse it.
             */
            private String ordinalNumber;
            private String contactPhoneNumber;
            private String contactName;
            /**
             * Null when the JSON has no placeList; each element holds only a place id.
             */
            private List<PlaceListBean> placeList;

            public String getOrigin() {
                return origin;
            }

            public String getSimpleCard() {
                return simpleCard;
            }

            public String getNavigateValue() {
                return navigateValue;
            }

            public String getOrdinalNumber() {
                return ordinalNumber;
            }

            public String getContactPhoneNumber() {
                return contactPhoneNumber;
            }

            public String getContactName() {
                return contactName;
            }

            public List<PlaceListBean> getPlaceList() {
                return placeList;
            }

            @NotProguard
            public static class PlaceListBean {
                private String placeId;

                public String getPlaceId() {
                    return placeId;
                }
            }
        }
    }
}
