/*
 * Builds, once at class load, a fixed catalogue of RCI command groups and request models, and
 * hands callers copies of the groups by name. String constants name the groups and the requests.
 * One instance of each group class is created in a static field. The first static block indexes 36
 * of them by name in GROUPS, and the second attaches them to four request models. Both blocks
 * depend on the instance fields above them being set already, which holds because Java runs static
 * initializers in textual order. After loading, cloneGroup is the only member here that reads the
 * catalogue.
 */
package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.AccessControlSettingGroup;
import com.pelviza.workbench.rci.groups.AlarmsSettingGroup;
import com.pelviza.workbench.rci.groups.AutocmdSettingsGroup;
import com.pelviza.workbench.rci.groups.AutoconnectSettingGroup;
import com.pelviza.workbench.rci.groups.BootSettingsGroup;
import com.pelviza.workbench.rci.groups.BootStatisticsGroup;
import com.pelviza.workbench.rci.groups.DeviceInformationGroup;
import com.pelviza.workbench.rci.groups.DeviceRegistryGroup;
import com.pelviza.workbench.rci.groups.DeviceSecuritySettingGroup;
import com.pelviza.workbench.rci.groups.ForwardingSettingGroup;
import com.pelviza.workbench.rci.groups.GPIOModeSettingGroup;
import com.pelviza.workbench.rci.groups.GPIOSettingGroup;
import com.pelviza.workbench.rci.groups.GroupSettingGroup;
import com.pelviza.workbench.rci.groups.HostSettingGroup;
import com.pelviza.workbench.rci.groups.ManagementConnectionSettingsGroup;
import com.pelviza.workbench.rci.groups.ManagementGlobalSettingGroup;
import com.pelviza.workbench.rci.groups.ManagementNetworkSettingGroup;
import com.pelviza.workbench.rci.groups.MenuSettingGroup;
import com.pelviza.workbench.rci.groups.MobileSettingGroup;
import com.pelviza.workbench.rci.groups.MobileSimpleGroup;
import com.pelviza.workbench.rci.groups.MobileStatsGroup;
import com.pelviza.workbench.rci.groups.PPPSettingGroup;
import com.pelviza.workbench.rci.groups.PPPStatsGroup;
import com.pelviza.workbench.rci.groups.PortBufferingSettingGroup;
import com.pelviza.workbench.rci.groups.PseudoModemSettingGroup;
import com.pelviza.workbench.rci.groups.PythonSettingsGroup;
import com.pelviza.workbench.rci.groups.SNMPSettingGroup;
import com.pelviza.workbench.rci.groups.SerialProfileSettingGroup;
import com.pelviza.workbench.rci.groups.SerialSettingGroup;
import com.pelviza.workbench.rci.groups.SimplePasswordSettingGroup;
import com.pelviza.workbench.rci.groups.SystemSettingGroup;
import com.pelviza.workbench.rci.groups.TCPSerialSettingGroup;
import com.pelviza.workbench.rci.groups.UDPSerialSettingGroup;
import com.pelviza.workbench.rci.groups.UserSettingGroup;
import com.pelviza.workbench.rci.groups.ZigbeeRadioGroup;
import com.pelviza.workbench.rci.groups.ZigbeeStateGroup;
import com.pelviza.workbench.rci.requests.RequestQuerySetting;
import com.pelviza.workbench.rci.requests.RequestQueryState;
import com.pelviza.workbench.rci.requests.RequestSetFactoryDefault;
import com.pelviza.workbench.rci.requests.RequestSetSetting;

import java.util.HashMap;

/**
 * Every member is static, so all callers share one GROUPS map and one instance per group class for
 * as long as the class stays loaded; nothing here is kept per caller or per request.
 */
public class RCIModels {
	
	/**
	 * Names from here to GROUP_AUTOCMD label setting groups. Those used in the first static block
	 * become GROUPS keys, and a lookup must match one of them exactly and with the same case.
	 */
	public static final String GROUP_BOOT_SETTING = "boot";
	public static final String GROUP_SERIAL_SETTING = "serial";
	public static final String GROUP_GPIO_MODE_SETTING = "gpio_mode";
	public static final String GROUP_ALARMS_SETTING = "gpio_alarm";
	public static final String GROUP_AUTOCONNECT_SETTING = "autoconnect";
	public static final String GROUP_UDP_SERIAL_SETTING = "udp_serial";
	/**
	 * No instance is registered under this name, so cloneGroup returns null for it.
	 */
	public static final String GROUP_INBOUND_NETWORK_SERVICES = "??";
	public static final String GROUP_SIMPLE_PASSWORD_SETTING = "simple_password";
	public static final String GROUP_TCP_SERIAL_SETTING = "tcp_serial";
	public static final String GROUP_PSEUDO_MODE_SETTING = "pmodem";
	public static final String GROUP_PORT_BUFFERING_SETTING = "portbuffer";
	public static final String GROUP_SERIAL_PROFILE_SETTING = "profile";
	public static final String GROUP_SNMP_SETTING = "snmp";
	public static final String GROUP_SYSTEM_SETTING = "system";
	public static final String GROUP_GPIO_SETTING = "gpio";
	public static final String GROUP_ACCESS_CONTROL_SETTING = "accesscontrol";
	public static final String GROUP_USER_SETTING = "user";
	public static final String GROUP_GROUP_SETTING = "group";
	public static final String GROUP_DEVICE_SECURITY_SETTING = "devicesecurity";
	public static final String GROUP_FORWARDING_SETTING = "forwarding";
	public static final String GROUP_HOST_SETTING = "host";
	public static final String GROUP_MENU_SETTING = "menu";
	public static final String GROUP_MANAGEMENT_GLOBAL_SETTING = "mgmtglobal";
	public static final String GROUP_MANAGEMENT_NETWORK_SETTING = "mgmtnetwork";
	public static final String GROUP_MANAGEMENT_CONNECTION_SETTING = "mgmtconnection";
	public static final String GROUP_MOBILE_SETTING = "mobile";
	public static final String GROUP_PPP_SETTING = "ppp";
	/**
	 * The names from router through permissions are never put into GROUPS either, so cloneGroup
	 * returns null for each of them.
	 */
	public static final String GROUP_ROUTER_SETTING = "router";
	public static final String GROUP_PROTOCCOL_TRANSLATION_ARRAY = "protoXlateArray";
	public static final String GROUP_PORT_TRANSLATION_ARRAY = "portXlateArray";
	public static final String GROUP_SERIAL_TERMINAL_SETTING = "term";
	public static final String GROUP_TCP_KEEP_ALIVE_SETTING = "tcpkeepalive";
	public static final String GROUP_PERMISSIONS_SETTING = "permissions";
	/**
	 * The python and autocmd groups are registered in GROUPS and can be cloned by name, but
	 * neither is added to any of the four request models below.
	 */
	public static final String GROUP_PYTHON = "python";
	public static final String GROUP_AUTOCMD = "autocmd";
	
	/**
	 * Names from here down label state and statistics groups. device_info, boot_stats, ppp_stats,
	 * device_registry, mobile_stats, mobile_simple, zigbee_state and radio have instances. The
	 * other five have none and yield null from cloneGroup.
	 */
	public static final String GROUP_DEVICE_INFORMATION = "device_info";
	public static final String GROUP_SERIAL_STATISTICS = "serial_stats";
	public static final String GROUP_NETWORK_STATISTICS = "net_stats";
	public static final String GROUP_DEVICE_STATISTICS = "device_stats";
	public static final String GROUP_BOOT_STATISTICS = "boot_stats";
	public static final String GROUP_WIRELESS_STATISTICS = "wireless_stats";
	public static final String GROUP_MOBILE_STATISTICS = "mobile_stats";
	public static final String GROUP_VARIABLE_INFORMATION = "varinfo";
	public static final String GROUP_PPP_STATISTICS = "ppp_stats";
	public static final String GROUP_DEVICE_REGISTRY = "device_registry";
	public static final String GROUP_MOBILE_SIMPLE = "mobile_simple";
	public static final String GROUP_ZIGBEE_STATE = "zigbee_state";
	/**
	 * Both mobile_simple and this radio group are attached to the query_setting and set_setting
	 * requests rather than to query_state, though they are declared among the state names.
	 */
	public static final String GROUP_ZIGBEE_RADIO = "radio";
	
	/**
	 * Request names. Four of them have a model object below; reboot and do_command have no model
	 * in this class.
	 */
	public static final String REQUEST_QUERY_SETTING = "query_setting";
	public static final String REQUEST_SET_SETTING = "set_setting";
	public static final String REQUEST_SET_FACTOY_DEFAULT = "set_factory_default";
	public static final String REQUEST_QUERY_STATE = "query_state";
	public static final String REQUEST_REBOOT = "reboot";
	public static final String REQUEST_DO_COMMAND = "do_command";
	
	/**
	 * One model per request type, created at class load and filled with groups by the second
	 * static block. These fields must stay above that block, or its addGroup calls would run while
	 * the fields are still null.
	 */
	private static RequestQuerySetting requestQuerySettingModel = new RequestQuerySetting();
	private static RequestQueryState requestQueryStateModel = new RequestQueryState();
	private static RequestSetSetting requestSetSettingModel = new RequestSetSetting();
	private static RequestSetFactoryDefault requestSetFactoryDefaultModel = new RequestSetFactoryDefault();
	
	/**
	 * One shared instance per group class. Each serves twice: as the value stored in GROUPS that
	 * cloneGroup copies from, and as the argument passed to the request models' addGroup. The same
	 * object, not a copy, is used in both places. Creating every group here, before either static
	 * block, is what lets both blocks refer to the fields directly.
	 */
	private static AccessControlSettingGroup groupAccessControlSettingModel = new AccessControlSettingGroup();
	private static AlarmsSettingGroup groupAlarmsSettingModel = new AlarmsSettingGroup();
	private static AutoconnectSettingGroup groupAutoconnectSettingModel = new AutoconnectSettingGroup();
	private static BootSettingsGroup groupBootSettingModel = new BootSettingsGroup();
	private static BootStatisticsGroup groupBootStatisticsModel = new BootStatisticsGroup();
	private static DeviceInformationGroup groupDeviceInformationModel = new DeviceInformationGroup();
	private static DeviceSecuritySettingGroup groupDeviceSecuritySettingModel = new DeviceSecuritySettingGroup();
	private static ForwardingSettingGroup groupForwardingSettingModel = new ForwardingSettingGroup();
	private static GPIOModeSettingGroup groupGPIOModeSettingModel = new GPIOModeSettingGroup();
	private static GPIOSettingGroup groupGPIOSettingModel = new GPIOSettingGroup();
	private static GroupSettingGroup groupGroupSettingModel = new GroupSettingGroup();
	private static HostSettingGroup groupHostSettingModel = new HostSettingGroup();
	private static ManagementConnectionSettingsGroup groupManagementConnectionSettingModel = new ManagementConnectionSettingsGroup();
	private static ManagementGlobalSettingGroup groupManagementGlobalSettingModel = new ManagementGlobalSettingGroup();
	private static ManagementNetworkSettingGroup groupManagementNetworkSettingModel = new ManagementNetworkSettingGroup();
	private static MenuSettingGroup groupMenuSettingModel = new MenuSettingGroup();
	private static MobileSettingGroup groupMobileSettingModel = new MobileSettingGroup();
	private static PortBufferingSettingGroup groupPortBufferingSettingModel = new PortBufferingSettingGroup();
	private static PPPSettingGroup groupPPPSettingModel = new PPPSettingGroup();
	private static PPPStatsGroup groupPPPStatsModel = new PPPStatsGroup();
	private static PseudoModemSettingGroup groupPseudoModemSettingModel = new PseudoModemSettingGroup();
	private static PythonSettingsGroup groupPythonSettingModel = new PythonSettingsGroup();
	private static AutocmdSettingsGroup groupAutocmdSettingModel = new AutocmdSettingsGroup();
	private static SerialProfileSettingGroup groupSerialProfileSettingModel = new SerialProfileSettingGroup();
	private static SerialSettingGroup groupSerialSettingModel = new SerialSettingGroup();
	private static SimplePasswordSettingGroup groupSimplePasswordSettingModel = new SimplePasswordSettingGroup();
	private static SNMPSettingGroup groupSNMPSettingModel = new SNMPSettingGroup();
	private static SystemSettingGroup groupSystemSettingModel = new SystemSettingGroup();
	private static TCPSerialSettingGroup groupTCPSerialSettingModel = new TCPSerialSettingGroup();
	private static UDPSerialSettingGroup groupUDPSerialSettingModel = new UDPSerialSettingGroup();
	private static UserSettingGroup groupUserSettingModel = new UserSettingGroup();
	private static DeviceRegistryGroup groupDeviceRegistryModel = new DeviceRegistryGroup();
	private static MobileStatsGroup groupMobileStatsModel = new MobileStatsGroup();
	private static MobileSimpleGroup groupMobileSimpleModel = new MobileSimpleGroup();
	private static ZigbeeStateGroup groupZigbeeStateModel = new ZigbeeStateGroup();
	private static ZigbeeRadioGroup groupZigbeeRadioModel = new ZigbeeRadioGroup();
	
	// All groups for all requests
	private static HashMap<String, AbstractRCICommandGroup> GROUPS = new HashMap<String, AbstractRCICommandGroup>();
	
	static {
		// Registers 36 groups under their name constants. HashMap.put replaces an existing value,
		// so two constants with equal strings would leave only the later group reachable; every
		// key in this block is distinct. A new group needs a constant, a field and a line here
		// before cloneGroup can find it. Within this class the map is written only here and read
		// only by cloneGroup.
		GROUPS.put(GROUP_ACCESS_CONTROL_SETTING, groupAccessControlSettingModel);
		GROUPS.put(GROUP_ALARMS_SETTING, groupAlarmsSettingModel);
		GROUPS.put(GROUP_AUTOCONNECT_SETTING, groupAutoconnectSettingModel);
		GROUPS.put(GROUP_BOOT_SETTING, groupBootSettingModel);
		GROUPS.put(GROUP_BOOT_STATISTICS, groupBootStatisticsModel);
		GROUPS.put(GROUP_DEVICE_INFORMATION, groupDeviceInformationModel);
		GROUPS.put(GROUP_DEVICE_SECURITY_SETTING, groupDeviceSecuritySettingModel);
		GROUPS.put(GROUP_FORWARDING_SETTING, groupForwardingSettingModel);
		GROUPS.put(GROUP_GPIO_MODE_SETTING, groupGPIOModeSettingModel);
		GROUPS.put(GROUP_GPIO_SETTING, groupGPIOSettingModel);
		GROUPS.put(GROUP_GROUP_SETTING, groupGroupSettingModel);
		GROUPS.put(GROUP_HOST_SETTING, groupHostSettingModel);
		GROUPS.put(GROUP_MANAGEMENT_CONNECTION_SETTING, groupManagementConnectionSettingModel);
		GROUPS.put(GROUP_MANAGEMENT_GLOBAL_SETTING, groupManagementGlobalSettingModel);
		GROUPS.put(GROUP_MANAGEMENT_NETWORK_SETTING, groupManagementNetworkSettingModel);
		GROUPS.put(GROUP_MENU_SETTING, groupMenuSettingModel);
		GROUPS.put(GROUP_MOBILE_SETTING, groupMobileSettingModel);
		GROUPS.put(GROUP_PORT_BUFFERING_SETTING, groupPortBufferingSettingModel);
		GROUPS.put(GROUP_PPP_SETTING, groupPPPSettingModel);
		GROUPS.put(GROUP_PPP_STATISTICS, groupPPPStatsModel);
		GROUPS.put(GROUP_PSEUDO_MODE_SETTING, groupPseudoModemSettingModel);
		GROUPS.put(GROUP_PYTHON, groupPythonSettingModel);
		GROUPS.put(GROUP_AUTOCMD, groupAutocmdSettingModel);
		GROUPS.put(GROUP_SERIAL_PROFILE_SETTING, groupSerialProfileSettingModel);
		GROUPS.put(GROUP_SERIAL_SETTING, groupSerialSettingModel);
		GROUPS.put(GROUP_SIMPLE_PASSWORD_SETTING, groupSimplePasswordSettingModel);
		GROUPS.put(GROUP_SNMP_SETTING, groupSNMPSettingModel);
		GROUPS.put(GROUP_SYSTEM_SETTING, groupSystemSettingModel);
		GROUPS.put(GROUP_TCP_SERIAL_SETTING, groupTCPSerialSettingModel);
		GROUPS.put(GROUP_UDP_SERIAL_SETTING, groupUDPSerialSettingModel);
		GROUPS.put(GROUP_USER_SETTING, groupUserSettingModel);
		GROUPS.put(GROUP_DEVICE_REGISTRY, groupDeviceRegistryModel);
		GROUPS.put(GROUP_MOBILE_STATISTICS, groupMobileStatsModel);
		GROUPS.put(GROUP_MOBILE_SIMPLE, groupMobileSimpleModel);
		GROUPS.put(GROUP_ZIGBEE_STATE, groupZigbeeStateModel);
		GROUPS.put(GROUP_ZIGBEE_RADIO, groupZigbeeRadioModel);
	}
	
	
	static {
		// Configure the "query setting" groups
		requestQuerySettingModel.addGroup(groupBootSettingModel);
		// The query_setting model receives 28 setting groups, beginning with the boot group on the
		// line above and ending with mobile_simple and radio. Each call passes the very object
		// stored in GROUPS, not a clone.
		requestQuerySettingModel.addGroup(groupSerialSettingModel);
		requestQuerySettingModel.addGroup(groupGPIOModeSettingModel);
		requestQuerySettingModel.addGroup(groupAlarmsSettingModel);
		requestQuerySettingModel.addGroup(groupAutoconnectSettingModel);
		requestQuerySettingModel.addGroup(groupUDPSerialSettingModel);
		requestQuerySettingModel.addGroup(groupSimplePasswordSettingModel);
		requestQuerySettingModel.addGroup(groupTCPSerialSettingModel);
		requestQuerySettingModel.addGroup(groupPseudoModemSettingModel);
		requestQuerySettingModel.addGroup(groupPortBufferingSettingModel);
		requestQuerySettingModel.addGroup(groupSerialProfileSettingModel);
		requestQuerySettingModel.addGroup(groupSNMPSettingModel);
		requestQuerySettingModel.addGroup(groupSystemSettingModel);
		requestQuerySettingModel.addGroup(groupGPIOSettingModel);
		requestQuerySettingModel.addGroup(groupAccessControlSettingModel);
		requestQuerySettingModel.addGroup(groupUserSettingModel);
		requestQuerySettingModel.addGroup(groupGroupSettingModel);
		requestQuerySettingModel.addGroup(groupDeviceSecuritySettingModel);
		requestQuerySettingModel.addGroup(groupForwardingSettingModel);
		requestQuerySettingModel.addGroup(groupHostSettingModel);
		requestQuerySettingModel.addGroup(groupMenuSettingModel);
		requestQuerySettingModel.addGroup(groupManagementGlobalSettingModel);
		requestQuerySettingModel.addGroup(groupManagementNetworkSettingModel);
		requestQuerySettingModel.addGroup(groupManagementConnectionSettingModel);
		requestQuerySettingModel.addGroup(groupMobileSettingModel);
		requestQuerySettingModel.addGroup(groupPPPSettingModel);
		requestQuerySettingModel.addGroup(groupMobileSimpleModel);
		requestQuerySettingModel.addGroup(groupZigbeeRadioModel);
		
		// Configure the "set setting" groups
		requestSetSettingModel.addGroup(groupBootSettingModel);
		// set_setting gets exactly the same 28 groups, in the same order, as query_setting. A
		// group added to only one of these lists is therefore not attached to the other request.
		requestSetSettingModel.addGroup(groupSerialSettingModel);
		requestSetSettingModel.addGroup(groupGPIOModeSettingModel);
		requestSetSettingModel.addGroup(groupAlarmsSettingModel);
		requestSetSettingModel.addGroup(groupAutoconnectSettingModel);
		requestSetSettingModel.addGroup(groupUDPSerialSettingModel);
		requestSetSettingModel.addGroup(groupSimplePasswordSettingModel);
		requestSetSettingModel.addGroup(groupTCPSerialSettingModel);
		requestSetSettingModel.addGroup(groupPseudoModemSettingModel);
		requestSetSettingModel.addGroup(groupPortBufferingSettingModel);
		requestSetSettingModel.addGroup(groupSerialProfileSettingModel);
		requestSetSettingModel.addGroup(groupSNMPSettingModel);
		requestSetSettingModel.addGroup(groupSystemSettingModel);
		requestSetSettingModel.addGroup(groupGPIOSettingModel);
		requestSetSettingModel.addGroup(groupAccessControlSettingModel);
		requestSetSettingModel.addGroup(groupUserSettingModel);
		requestSetSettingModel.addGroup(groupGroupSettingModel);
		requestSetSettingModel.addGroup(groupDeviceSecuritySettingModel);
		requestSetSettingModel.addGroup(groupForwardingSettingModel);
		requestSetSettingModel.addGroup(groupHostSettingModel);
		requestSetSettingModel.addGroup(groupMenuSettingModel);
		requestSetSettingModel.addGroup(groupManagementGlobalSettingModel);
		requestSetSettingModel.addGroup(groupManagementNetworkSettingModel);
		requestSetSettingModel.addGroup(groupManagementConnectionSettingModel);
		requestSetSettingModel.addGroup(groupMobileSettingModel);
		requestSetSettingModel.addGroup(groupPPPSettingModel);
		requestSetSettingModel.addGroup(groupMobileSimpleModel);
		requestSetSettingModel.addGroup(groupZigbeeRadioModel);
		
		// Configure the "set factory default" groups
		requestSetFactoryDefaultModel.addGroup(groupBootSettingModel);
		// set_factory_default gets the first 26 groups of the setting lists, from boot through
		// ppp; mobile_simple and radio are left out of this request.
		requestSetFactoryDefaultModel.addGroup(groupSerialSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupGPIOModeSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupAlarmsSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupAutoconnectSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupUDPSerialSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupSimplePasswordSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupTCPSerialSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupPseudoModemSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupPortBufferingSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupSerialProfileSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupSNMPSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupSystemSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupGPIOSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupAccessControlSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupUserSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupGroupSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupDeviceSecuritySettingModel);
		requestSetFactoryDefaultModel.addGroup(groupForwardingSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupHostSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupMenuSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupManagementGlobalSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupManagementNetworkSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupManagementConnectionSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupMobileSettingModel);
		requestSetFactoryDefaultModel.addGroup(groupPPPSettingModel);
		
		// Configure the "query state" groups
		requestQueryStateModel.addGroup(groupDeviceInformationModel);
		// query_state holds six groups, from device_info on the line above through zigbee_state,
		// and none of them appears in any of the setting requests.
		requestQueryStateModel.addGroup(groupBootStatisticsModel);
		requestQueryStateModel.addGroup(groupPPPStatsModel);
		requestQueryStateModel.addGroup(groupDeviceRegistryModel);
		requestQueryStateModel.addGroup(groupMobileStatsModel);
		requestQueryStateModel.addGroup(groupZigbeeStateModel);
	}
	
	/**
	 * Looks up a group by its exact name and returns a clone of the registered instance, or null
	 * when the name has no entry. For example, "serial" yields a clone of the SerialSettingGroup
	 * instance, while "router", "Serial" or null yield null. Two calls with the same name each
	 * call clone() again on the same stored instance.
	 */
	public static AbstractRCICommandGroup cloneGroup(String groupName) {
		// containsKey guards get so that an unknown name returns null instead of calling clone()
		// on null. HashMap accepts a null argument here and reports false, because no null key is
		// ever put.
		if (GROUPS.containsKey(groupName)) {
			// Callers receive what the registered instance's clone() returns, not the stored
			// reference, which the request models also hold.
			return (AbstractRCICommandGroup)GROUPS.get(groupName).clone();
		}
		// Callers must check for null. Every unregistered name ends here, including the twelve
		// constants above that have no GROUPS entry.
		return null;
	}

	
}
