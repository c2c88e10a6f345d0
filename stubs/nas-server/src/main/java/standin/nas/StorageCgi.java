// Stand-in for the NAS: /cgi-bin/sys/storage.cgi, the storage manager.
package standin.nas;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage manager (sid needed; status 1 done, 3 sid not valid). Functions:
 * - volume_list: "volumes" [{number, label, status}], status below 0 for a failed volume;
 * - pool_list: "pools" [{id, status}].
 */
final class StorageCgi extends FuncCgi {

    StorageCgi() {
        super("func");
        on("volume_list", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return QsyncPrepareCgi.sessionInvalid();
            }
            List<Json> volumes = new ArrayList<>();
            for (NasState.Volume volume : state.getVolumes()) {
                volumes.add(new Json().put("number", volume.number).put("label", volume.label).put("status", volume.status));
            }
            return CgiReply.json(new Json().put("status", 1).put("volumes", volumes));
        });
        on("pool_list", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return QsyncPrepareCgi.sessionInvalid();
            }
            List<Json> pools = new ArrayList<>();
            for (NasState.Pool pool : state.getPools()) {
                pools.add(new Json().put("id", pool.id).put("status", pool.status));
            }
            return CgiReply.json(new Json().put("status", 1).put("pools", pools));
        });
    }
}
