package com.alretix.core.model.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Every phone number and every extension of one contact, flattened in phone order.
 */
public class BeanContactAndree {
    private final List<String> phones = new ArrayList<>();
    private final List<String> extensions = new ArrayList<>();

    public List<String> getPhones() {
        return phones;
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
