/*
 * Stand-in for the unserved library SwipeBackLayout (me.imid.swipebacklayout.lib): SwipeBackActivity,
 * the superclass of the app's BaseActivity. The app calls nothing of the library's own, so this is
 * the support-library AppCompatActivity that the library's activity extends; the edge swipe that
 * closes the page is left out and back closes it as usual.
 */
package me.imid.swipebacklayout.lib.app;

import android.support.v7.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity {
}
