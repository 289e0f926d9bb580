package com.sonyericsson.conversations.model;

/**
 * A model whose data a Loader delivers; its listeners hear of each load through
 * {@link BaseModel#onModelChange(String, Object...)}.
 */
public abstract class LoaderModel extends BaseModel {
}
