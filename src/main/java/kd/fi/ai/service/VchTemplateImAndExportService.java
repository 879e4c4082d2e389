/*
 * Declares exporting and importing a packet, each mapping string-keyed parameters to a
 * string-keyed result.
 */
package kd.fi.ai.service;

import java.util.Map;

public interface VchTemplateImAndExportService {

    Map<String, Object> exportPacket(Map<String, Object> customParam);

    Map<String, Object> importPacket(Map<String, Object> customParam);
}
