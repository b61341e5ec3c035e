package cn.net.calladex.edi.api;

/**
 * page of results (querySuppliers is not supported anymore)
 *
 */
public class Page<T> {
}
