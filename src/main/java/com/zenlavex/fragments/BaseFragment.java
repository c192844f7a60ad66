/*
 * Support-library Fragment subclass that adds no members of its own.
 */
package com.zenlavex.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

}
