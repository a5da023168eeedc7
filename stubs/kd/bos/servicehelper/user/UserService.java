// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.user;

/** The user service a filter builder is given; the code only creates it and hands it on. */
public class UserService {
}
