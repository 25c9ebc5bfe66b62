// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.user;

public class UserContainer {
    private User user;

    public User getUser() {
        return user;
    }
}
