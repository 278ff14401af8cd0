package kr.go.melvetra.wato_monitoring.util;

import kr.go.melvetra.wato_monitoring.service.data.DeviceData;

public class Global {

    // 부팅 후 IntroActivity 없이 MonitoringService 가 시작될 때도 쓰이므로 처음부터 만들어 둔다
    public static DeviceData mDeviceData = new DeviceData();

    // 모니터링 서버 주소 설정 (이 기기의 stubs/MonitoringServerStub 기본 포트)
    public static String URL_SERVER = "http://localhost:8089";
    public static String URL_APP_STATUS = URL_SERVER + "/app/status";
    public static String URL_APP_DOWNURL = URL_SERVER + "/app/download/";
}
