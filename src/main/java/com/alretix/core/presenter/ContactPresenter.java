package com.alretix.core.presenter;

import androidx.core.util.Pair;

import com.alretix.core.utility.Callback;
import com.alretix.gui.entity.Contact;

/**
 * Receives the taps of the contact grid (ContactAdapter): the row position and its contact.
 */
public interface ContactPresenter extends Callback<Pair<Integer, Contact>> {
}
