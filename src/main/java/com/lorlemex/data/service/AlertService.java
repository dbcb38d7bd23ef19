/*
 * Deletes alerts on the server and then from local storage. It also reports alerts as viewed,
 * either every stored alert or a given set of ids.
 */
package com.lorlemex.data.service;

import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.mm.dto.AlertDto;
import com.lorlemex.data.util.DataUtils;

import java.util.List;

public class AlertService {

    public static void deleteAlerts(List<Long> ids) {
        // Delete the alerts from the server.
        if (ids == null || ids.size() <= 0) {
            return;
        }

        WebService.deleteAlerts(ids);

        // Local rows are removed only after the server call returns, so an exception from that
        // call leaves them in place.
        AlertDao.getInstance().deleteIds(ids);
    }

    public static void markAlertsViewed() {
        List<AbstractDtoRef<AlertDto>> alerts = AlertDao.getInstance().getAllRefs();
        StringBuilder string = new StringBuilder();
        // Each id is followed by a comma, e.g. ids 4 and 7 give "4,7,". With no stored alerts, an
        // empty string is still sent.
        for (AbstractDtoRef<AlertDto> alert : alerts) {
            string.append(alert.getId()+",");
        }

        WebService.markAlertsViewed(string.toString());
    }

    /**
     *
     * @param params array of alert ids to mark as viewed.
     */
    public static void markAlertsViewed(long[] params) {
        long ids[] = new long[params.length];
        int i = 0;
        for (long id : params) {
            ids[i++] = id;
        }
        // An empty array makes no server call.
        if (ids.length > 0)
            WebService.markAlertsViewed(DataUtils.longsToQueryString(ids));
    }
}
