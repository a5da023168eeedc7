// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
