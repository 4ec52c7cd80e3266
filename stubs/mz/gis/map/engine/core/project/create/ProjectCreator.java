// Stand-in for the map engine's project creation: a folder under the storage path holding the
// new project's .zdb (with the template's layers) and its .mzmap map document, naming the base map.
package mz.gis.map.engine.core.project.create;

import android.content.Context;

import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzProviderManager;

import java.io.File;

import geo.map.sdk.core.base.model.project.MapProjectConfig;
import gis.sdk.core.base.engine.data.project.ProjectLoader;

public class ProjectCreator {

    /** 0 created; -1 the folder can't be made; -2 the map file exists; -3 the database fails; -4 the map file fails. */
    public static int create(Context context, TemplateInfo template, String storagePath) {
        String name = template.getMapName();
        File folder = new File(storagePath, name);
        File mapFile = new File(folder, name + ".mzmap");
        if (mapFile.exists()) {
            return -2;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return -1;
        }
        String zdbPath = new File(folder, name + ".zdb").getPath();
        mzDataSource dataSource = mzProviderManager.createSqliteDataSource(12, zdbPath);
        if (dataSource == null) {
            return -3;
        }
        dataSource.destroy();
        for (ProjectStep step : template.getSteps()) {
            if (!step.run(context, zdbPath)) {
                return -3;
            }
        }
        MapProjectConfig config = new MapProjectConfig();
        config.setXmlPath(mapFile.getPath());
        config.setMapTitle(name);
        if (template.getCoordinateSystem() != null) {
            config.setSrid(template.getCoordinateSystem().getSrid());
        }
        config.setZdbPath(zdbPath);
        ProjectLoader.addBaseMap(config);
        return ProjectLoader.save(config) ? 0 : -4;
    }
}
