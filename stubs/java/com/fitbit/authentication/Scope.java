// Stand-in for the Fitbit Android library (com.fitbit.authentication): the OAuth scopes the app asks for.
package com.fitbit.authentication;

public enum Scope {
    settings, profile, activity, heartrate, sleep, weight, nutrition, oxygen_saturation
}
