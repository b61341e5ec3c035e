/*
 * 桩程序（stand-in）：代替 Windows 原生库 FtMbUtilWrapper（util.FtMbLibrary 经 JNA 加载）。
 * 只实现 SDK 调用到的 dsmread：明文文件的 MB 元数据（256 字节 DRM 文件头）保存在同目录的
 * "<path>.ftmb" 中。
 *   返回 0：读到元数据，写入 buf；3：文件没有元数据；2：文件不可读。
 * Maven 构建时用 gcc 编译为 target/native/libFtMbUtilWrapper.so。
 */
#include <stdio.h>
#include <string.h>

int dsmread(const char *path, unsigned char *buf, int length)
{
    char meta[4096];
    FILE *fp = fopen(path, "rb");
    size_t n;

    if (fp == NULL) {
        return 2;
    }
    fclose(fp);

    snprintf(meta, sizeof(meta), "%s.ftmb", path);
    fp = fopen(meta, "rb");
    if (fp == NULL) {
        return 3;
    }
    n = fread(buf, 1, (size_t) length, fp);
    fclose(fp);
    return n == (size_t) length ? 0 : 3;
}
