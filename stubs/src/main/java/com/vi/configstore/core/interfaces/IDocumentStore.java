// Stand-in for the platform's config-store interface.
package com.vi.configstore.core.interfaces;

import com.vi.configstore.document.VIDocument;
import com.vi.configstore.exceptions.ConfigStoreException;
import com.vi.configstore.exceptions.DocumentConflictException;
import com.vi.configstore.exceptions.NoDocumentException;

public interface IDocumentStore {
    boolean checkDocumentExists(String id, Class<? extends VIDocument> type);

    <T extends VIDocument> T getDocumentById(String id, Class<T> type) throws NoDocumentException, ConfigStoreException;

    void saveOrUpdate(VIDocument document) throws DocumentConflictException, ConfigStoreException;
}
