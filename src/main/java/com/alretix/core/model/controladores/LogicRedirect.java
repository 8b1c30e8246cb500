/*
 * Static wrappers over RedirectDAO for redirect records keyed by a string, each creating a new DAO
 * on the given Context for every call. Nothing here chooses between insert and update, so the
 * caller decides, for example by calling checkIfExist first. The int results come straight from
 * the DAO.
 */
package com.alretix.core.model.controladores;

import android.content.Context;

import com.alretix.core.model.beans.BeanRedirect;
import com.alretix.core.model.sqlite.RedirectDAO;

public class LogicRedirect {

    public static int insert(final BeanRedirect beanRedirect, Context context){
        RedirectDAO countryDAO = new RedirectDAO(context);
        return countryDAO.insertRedirect(beanRedirect);
    }

    public static boolean checkIfExist(String redirectKey, Context context){
        RedirectDAO redirectDAO = new RedirectDAO(context);
        return  redirectDAO.checkIfExist(redirectKey);
    }

    public static int update(final BeanRedirect beanRedirect, Context context){
        RedirectDAO countryDAO = new RedirectDAO(context);
        return countryDAO.updateRedirect(beanRedirect);
    }

    public static BeanRedirect getRedirect(String redirectKey, Context context){
        RedirectDAO redirectDAO = new RedirectDAO(context);
        return redirectDAO.getRedirect(redirectKey);
    }

}
