/*
 * Enumerates four client system kinds, two APK apps and two web dashboards.
 */
package t3b.ms.gateway.setups;

public enum TipoSistemaCiente {
    APK_INVENTARIO, APK_RUTAS, DASHBOARD_WEB_INVENTARIO, DASHBOARD_WEB_RUTAS
}
