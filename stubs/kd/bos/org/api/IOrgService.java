// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    List<Long> getAllOrg(String viewNumber);
}
