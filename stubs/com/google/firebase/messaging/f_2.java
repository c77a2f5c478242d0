// Stand-in for the messaging transport holder the SDK probes for; holds nothing.
package com.google.firebase.messaging;

public class f_2 {
}
