// Stand-in for the Firebase JobDispatcher job description: only the tag.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
