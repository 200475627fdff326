package com.pelnenix.bearing.client.global.model.list;

/**
 * Told when a model starts, finishes or cancels a load.
 */
public interface IModelDelegate {
    /**
     * Each callback passes the model, so one delegate can listen to several models.
     */
    void modelDidStartLoad(IModel model);

    void modelDidFinishLoad(IModel model);

    void modelDidCancelLoad(IModel model);
}
