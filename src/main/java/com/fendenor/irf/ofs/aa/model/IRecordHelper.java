/*
 * Supplies entities with record reads by table and key, a connection and a company id.
 */
package com.fendenor.irf.ofs.aa.model;

import com.fendenor.irf.comms.AbstractT24Connection;

import java.util.Map;

public interface IRecordHelper
{
    Map<String, String> readRecord(String table, String key);
    
    AbstractT24Connection getConnection();
    
    String getCompanyId();
}
