// Stand-in for the platform's FormConfigService: makes the client config of a form to show.
package kd.bos.form;

import java.util.Map;

public interface FormConfigService {
    Map<String, Object> createConfig(FormShowParameter formParameter);
}
