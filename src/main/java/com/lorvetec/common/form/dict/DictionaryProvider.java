package com.lorvetec.common.form.dict;

import com.lorvetec.common.f.validation.DictLookup;

/**
 * A screen that looks up a form's dictionaries itself; the same contract as DictLookup.
 */
public interface DictionaryProvider extends DictLookup {
}
