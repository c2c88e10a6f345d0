/*
 * Binds the home value of a user-home response as a string, stored in a package-private field.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class qbox_get_user_home {

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    String    home;
}
