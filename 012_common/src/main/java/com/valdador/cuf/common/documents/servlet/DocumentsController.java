/*
 * Exposes read-only GET endpoints under /docs that return document class data as response bodies.
 * Four endpoints read from the injected DocumentClassService: three list every class through
 * getAllDocClasses and return its names, its ids or an id-to-name map, and one loads a single
 * class together with its indexes. A fifth endpoint lists the constant names of DocumentEventTypes
 * without touching the service. Apart from the injected service, nothing is stored between calls.
 */
package com.valdador.cuf.common.documents.servlet;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/docs")
public class DocumentsController {

    @Autowired
    private DocumentClassService docClassService;

    @RequestMapping(value = "classNames", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getDocClassNames() {
        // Names come back in the order the service returns the classes, one per class, so a name
        // shared by two classes appears twice.
        List<DocumentClass> classes = getAllDocClasses();
        List<String> classNames = new ArrayList<>();
        for (DocumentClass docClass : classes) {
            classNames.add(docClass.getName());
        }
        return classNames;
    }

    @RequestMapping(value = "classIds", method = RequestMethod.GET)
    @ResponseBody
    public List<Long> getDocClassIds() {
        // Ids are collected the same way as the names above, one per class and in the service's
        // order.
        List<DocumentClass> classes = getAllDocClasses();
        List<Long> classIds = new ArrayList<>();
        for (DocumentClass docClass : classes) {
            classIds.add(docClass.getId());
        }
        return classIds;
    }

    @RequestMapping(value = "classIdsAndNames", method = RequestMethod.GET)
    @ResponseBody
    public Map<Long, String> getDocClassIdsAndNames() {
        List<DocumentClass> classes = getAllDocClasses();
        // A HashMap keeps no order, and if two classes had the same id, the later put would
        // replace the earlier name.
        Map<Long, String> classIdsAndNames = new HashMap<>();
        for (DocumentClass docClass : classes) {
            classIdsAndNames.put(docClass.getId(), docClass.getName());
        }
        return classIdsAndNames;
    }

    @RequestMapping(value = "classIndexesIdsAndNames/{classId}", method = RequestMethod.GET)
    @ResponseBody
    public Map<Long, String> getDocClassIndexesIdsAndNames(@PathVariable(value = "classId") Long classId) {
        // The class is loaded with the "indexes" argument and its index set is read directly. This
        // means classId must name an existing class, because a null result makes the next line
        // throw.
        DocumentClass temp = docClassService.get(classId, "indexes");
        Set<DocumentClassIndex> indexes = temp.getIndexes();
        Map<Long, String> classIndexesIdsAndNames = new HashMap<>();
        for (DocumentClassIndex docClassIndexes : indexes) {
            // The index map has the same rules as the class map: no order, and a repeated index id
            // keeps only the last name.
            classIndexesIdsAndNames.put(docClassIndexes.getId(), docClassIndexes.getName());
        }
        return classIndexesIdsAndNames;
    }

    @RequestMapping(value = "classSourceNames", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getClassSourceNames() {
        List<String> result = new ArrayList<>();
        // values() returns the constants in declaration order and name() gives each constant's
        // identifier, so the list matches the enum as declared.
        DocumentEventTypes[] enums = DocumentEventTypes.values();
        for (DocumentEventTypes documentEventTypes : enums) {
            result.add(documentEventTypes.name());
        }
        return result;
    }

    private List<DocumentClass> getAllDocClasses() {
        return docClassService.getAll();
    }

}
