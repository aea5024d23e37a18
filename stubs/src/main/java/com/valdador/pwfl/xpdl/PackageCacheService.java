/* Stand-in for the workflow platform (see README): XPDL packages held by id while the process designer previews
 * their forms (put by the designer, read by the preview). */
package com.valdador.pwfl.xpdl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.stereotype.Service;

@Service
public class PackageCacheService {

    private final Map<UUID, Package> packages = new ConcurrentHashMap<UUID, Package>();

    public UUID put(Package pack) {
        UUID uuid = UUID.randomUUID();
        packages.put(uuid, pack);
        return uuid;
    }

    /** The package, or null when none is held under that id. */
    public Package get(UUID uuid) {
        return packages.get(uuid);
    }
}
