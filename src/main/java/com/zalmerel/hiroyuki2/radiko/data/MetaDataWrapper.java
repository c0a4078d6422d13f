package com.zalmerel.hiroyuki2.radiko.data;

import java.io.Serializable;

/**
 * Common base of the page wrappers (PrgDataWrapper, SearchResultDataWrapper) handed to the detail
 * screen as a Serializable extra.
 */
public abstract class MetaDataWrapper implements Serializable {
}
