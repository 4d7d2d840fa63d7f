/*
 * Gson-bound entry of families; clientId is nullable, unlike id.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

public class QuotaFamilie {
    public Long clientId;
    public long id;
    public String name;
}
