/*
 * Gives the app's activities a shared options menu and dispatches its items: about, update and
 * language call hooks that do nothing here. The logout/login item starts LoginActivity.
 * SystemContext.isFacebookLogin decides that item's title and whether a click asks to confirm
 * logout and clears the task, or opens login for a result. When that result returns, onLogin
 * retitles the item through the menu kept in mMenu.
 */
package com.garranor;

import Classes.SystemContext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Null until onCreateOptionsMenu runs; onLogin checks for that.
     */
    Menu mMenu;

    @Override
    protected void attachBaseContext (Context newBase)
    {
        super.attachBaseContext (newBase);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate (R.menu.menu_main, menu);

        // Find the action menu
        mMenu = menu;

        // One item serves both logout and login; its layout title is kept when logged in and
        // replaced with the login text otherwise.
        MenuItem btn = mMenu.findItem (R.id.logout_menu_btn);

        if (!SystemContext.isFacebookLogin ())
        {
            btn.setTitle (R.string.login_text);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId ();

        switch (id)
        {
            case R.id.info_menu_btn:

                showAbout ();

                break;

            case R.id.update_menu_btn:

                updateDatabase ();

                break;

            case R.id.logout_menu_btn:

                final Intent loginIntent = new Intent (BaseActivity.this, LoginActivity.class);
                // The extra's key is the text of the logut_text string resource, so the login
                // screen must look it up with the same string.
                loginIntent.putExtra (getString (R.string.logut_text), true);

                // Check if forcing loging-out on click or opening of the loging activity
                if (SystemContext.isFacebookLogin ())
                {
                    new AlertDialog.Builder (BaseActivity.this)
                            .setMessage (getResources ().getString (R.string.logout_update_text))
                            .setPositiveButton (getResources ().getString (R.string.database_update_yes), new DialogInterface.OnClickListener ()
                            {
                                // On confirmation, the login screen starts in a new task with the
                                // old stack cleared, so Back can't return to screens from the
                                // logged-in session.
                                @Override
                                public void onClick (DialogInterface dialog, int which)
                                {
                                    // Start Loggin Activity
                                    loginIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity (loginIntent);
                                }
                            })
                            .setNegativeButton (getResources ().getString (R.string.database_update_no), new DialogInterface.OnClickListener ()
                            {
                                // Cancelling only closes the dialog; login state is unchanged.
                                @Override
                                public void onClick (DialogInterface dialog, int which)
                                {
                                }
                            }).setIcon (android.R.drawable.ic_dialog_alert).show ();
                }
                else
                {
                    // When not logged in, the login screen opens for a result without clearing the
                    // task, so control returns here.
                    loginIntent.putExtra (getString (R.string.login_text), true);
                    // Start Login Activity
                    startActivityForResult (loginIntent, SystemContext.LOGIN_RESULT);
                }

                break;

            case R.id.language_menu_btn:

                showLanguage ();

                break;

            default:

                // Ids not handled here, such as Home/Up, go to the superclass.
                return super.onOptionsItemSelected (item);
        }

        return true;
    }

    /**
     * Empty hooks that subclasses override to provide the menu actions.
     */
    public void showLanguage ()
    {

    }

    public void showAbout ()
    {

    }

    public void updateDatabase ()
    {

    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);

        // Any result code for this request calls onLogin, including a cancelled login, since
        // onLogin just re-reads the current login state.
        if (requestCode == SystemContext.LOGIN_RESULT)
        {
            onLogin ();
        }
    }

    /**
     * Public, so subclasses can also call it after their own login changes; it does nothing before
     * the menu exists.
     */
    public void onLogin ()
    {
        if (mMenu == null)
        {
            return;
        }

        MenuItem btn = mMenu.findItem (R.id.logout_menu_btn);
        if (btn != null)
        {
            if (!SystemContext.isFacebookLogin ())
            {
                btn.setTitle (getString (R.string.login_text));
            }
            else
            {
                btn.setTitle (getString (R.string.logut_text));
            }
        }
    }
}
