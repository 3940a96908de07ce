/*
 * Four consent kinds as plain constants with no extra data.
 */
package unnamed;

public enum ConsentType {

    AD_STORAGE,

    ANALYTICS_STORAGE,

    AD_USER_DATA,

    AD_PERSONALIZATION

}
