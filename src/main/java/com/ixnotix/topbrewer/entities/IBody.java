package com.ixnotix.topbrewer.entities;

import java.io.Serializable;

/**
 * The Interface IBody.
 */
public interface IBody extends Serializable{}
