/*
 * Declares no members, so Fragment's default onCreateView gives it no view.
 */
package com.garvavel.today.fragments;

import androidx.fragment.app.Fragment;

public class HabitFragment extends Fragment {
}
