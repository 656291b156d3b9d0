package com.vd.transformation.data;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The request sent with a transformation.
 */
@XmlRootElement
public class TransformationRequest {
}
