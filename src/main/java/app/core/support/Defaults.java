/*
 * Exposes one process-wide Pool instance, built once when the class loads.
 */
package app.core.support;

import pooling.Pool;

public abstract class Defaults {

    public static final Pool POOL = new Pool(12);

}
