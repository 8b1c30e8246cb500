/*
 * Static entry points for the call-history store. Each one opens a fresh HistoryDAO on the given
 * Context and returns whatever that DAO call returns, so no connection or state is kept between
 * calls. There is no setup or required call order; the Context and, where needed, the call record
 * are the only inputs.
 */
package com.alretix.core.model.controladores;

import android.content.Context;

import com.alretix.core.model.beans.BeanLlamada;
import com.alretix.core.model.sqlite.HistoryDAO;

import java.util.List;

public class LogicHistory {

    public static long insertHistoryIO(Context context, BeanLlamada dataElement){
        HistoryDAO countryDAO = new HistoryDAO(context);
        return countryDAO.insertHistoryInOut(context,dataElement);
    }

    public static List<BeanLlamada> getHistoryList(Context context){
        HistoryDAO historyDAO = new HistoryDAO(context);
        return historyDAO.getHistoryList();
    }

    public static boolean deleteCallIO(Context context, BeanLlamada beanLlamada){
        HistoryDAO historyDAO = new HistoryDAO(context);
        return historyDAO.deleteCall(beanLlamada);
    }

    public static int countMissedCalls(Context context){
        HistoryDAO historyDAO = new HistoryDAO(context);
        return historyDAO.countMissed();
    }

    public static void updateAllMissedCalls(Context context){
        HistoryDAO historyDAO = new HistoryDAO(context);
        historyDAO.clearMissedCalls();
    }

}
