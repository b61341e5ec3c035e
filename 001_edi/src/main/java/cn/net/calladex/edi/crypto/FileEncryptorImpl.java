/*
 * Encrypts and decrypts streams, files and byte arrays. Stream encryption writes a DRM header,
 * either built fresh by a FileHeadBuilder or copied raw from a DrmFileHeadReader, and then the
 * body in ENC_BLOCK_SIZE chunks. Stream decryption reads a fixed-size header, checks the encrypted
 * flag, the caller's permission bits and an optional key digest, then decrypts the rest. Both
 * directions make the body key by transforming the first 16 bytes of the caller's key with the
 * header key, so the header key written must be the one read back. The File variants write to a
 * randomly named temp file beside the source, copy it over the source, then delete it.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DecryptDenialException;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.header.builder.DrmFileHead;
import cn.net.calladex.edi.header.reader.AuthFileInfo;
import cn.net.calladex.edi.header.reader.DrmExtInfo;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.policy.SdkInfo;
import cn.net.calladex.edi.util.ByteCache;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DsmLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * <p/>
 * 加密解密任务
 */
public class FileEncryptorImpl implements FileEncryptor {

    /**
     * Read only by verifyDecryptPermission, for its permission bits and its login name.
     */
    private final SdkInfo sdkInfo;

    /**
     * Passed to every encrypting call and to header building, so a setAlgorithm call between
     * operations changes the output of later encryptions; stream decryption ignores it and uses
     * the header's value.
     */
    private byte algorithm;

    /**
     * 构造器
     *
     * @param sdkInfo
     */
    public FileEncryptorImpl(SdkInfo sdkInfo, byte algorithm) {
        this.sdkInfo = sdkInfo;
        this.algorithm = algorithm;
    }

    /**
     * 检查自己是否有解密权限
     *
     * @return true有，false没有
     */
    private boolean verifyDecryptPermission(DrmFileInfo fileInfo) {
        //1、检查是否为管理员（权限位 2）
        if ((sdkInfo.getPermission() & 2) != 0) {
            // Bit 2 grants access whoever wrote the file, e.g. permission 6 (bits 2 and 4) returns
            // here and never compares names.
            return true;
        }

        //2、检查是否是文件的创建者（权限位 4）
        if ((sdkInfo.getPermission() & 4) != 0) {
            //是否为文件的发送者
            if ((fileInfo.getAuthorId() != null) && fileInfo.getAuthorId().equals(sdkInfo.getLoginName())) {
                // Reached only with bit 4 set; the login name must equal the author id exactly
                // under String.equals, and a null author id skips this test.
                return true;
            }

            //是否为授权文件的接收者
            DrmExtInfo extInfo = fileInfo.getDrmExtInfo();
            // Only an AuthFileInfo extension names a recipient; any other extension type, or none,
            // falls through to denial.
            if ((extInfo != null) && (extInfo instanceof AuthFileInfo)) {
                AuthFileInfo authFileInfo = (AuthFileInfo) extInfo;
                if ((authFileInfo.getAuthUserId() != null) && authFileInfo.getAuthUserId().equals(sdkInfo.getLoginName())) {
                    return true;
                }
            }
        }

        //3、无解密权限
        return false;
    }

    /**
     * 设置加密算法
     *
     * @param algorithm
     */
    public void setAlgorithm(byte algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * @return 加密算法
     */
    public byte getAlgorithm() {
        return algorithm;
    }

    /**
     * 加密文件流信息
     *
     * @param is     输入文件流
     * @param os     输出文件流
     * @param key    加密密钥
     * @param header 文件信息
     * @return long 原文件大小
     * @throws DrmException
     */
    public long encrypt(InputStream is, OutputStream os, FileHeadBuilder header, byte[] key) throws DrmException {
        // Delegates to the five-argument overload with a null file UUID.
        return encrypt(is, os, header, null, key);
    }

    /**
     * 加密文件流信息
     *
     * @param is       输入文件流
     * @param os       输出文件流
     * @param key      加密密钥
     * @param header   文件信息
     * @param fileUUID 文件UUID
     * @return long 原文件大小
     * @throws DrmException
     */
    public long encrypt(InputStream is, OutputStream os, FileHeadBuilder header, byte[] fileUUID, byte[] key) throws DrmException {
        //1、加密文件,加密头的内容和文件主体内容都需要加密
        //1.1 头部门密钥，主要是用于加密文件体信息
        try {
            //取随机产生的文件密钥
            byte[] pbtHeaderKey = header.getHeaderKey();
            //生成文件主体密钥
            byte[] bodyKey = generateBodyKey(pbtHeaderKey, key);
            //写入文件头
            os.write(header.getHeader(fileUUID, key, algorithm));
            //读取文件加密
            long copySize = copyFileDataWithEncrypt(is, os, bodyKey);
            // The header goes out before any body bytes, and the body key is derived from the same
            // builder's header key, which is what decrypt later reads back from the header to
            // rebuild the key.
            os.flush();
            // The count is the plaintext bytes read from is; the header bytes are not included.
            return copySize;
        } catch (InvalidKeyException e) {
            // Key and I/O failures are both wrapped, so callers handle a single checked type.
            throw new DrmException(e);
        } catch (IOException e) {
            throw new DrmException(e);
        }
    }

    /**
     * 无需文件头格式，直接加密文件流
     *
     * @param is
     * @param os
     * @param drmFileHeadReader
     * @param key
     * @return
     */
    public long encrypt(InputStream is, OutputStream os, DrmFileHeadReader drmFileHeadReader, byte[] key) throws DrmException {
        // Reuses an existing file's raw header and header key, so the result decrypts with the
        // same key as that file; the body is still encrypted with this object's algorithm field.
        try {
            //取随机产生的文件密钥
            byte[] pbtHeaderKey = drmFileHeadReader.getHeaderKey();
            //生成文件主体密钥
            byte[] bodyKey = generateBodyKey(pbtHeaderKey, key);
            //写入原文件头
            os.write(drmFileHeadReader.getSrcHeadData());
            //读取文件加密
            long copySize = copyFileDataWithEncrypt(is, os, bodyKey);
            os.flush();
            return copySize;
        } catch (InvalidKeyException e) {
            throw new DrmException(e);
        } catch (IOException e) {
            throw new DrmException(e);
        }
    }

    /**
     * 解密文件流信息
     *
     * @param is  输入文件流
     * @param os  输出文件流
     * @param key 解密密钥
     * @return long 解密后文件大小
     * @throws DrmException
     */
    public long decrypt(InputStream is, OutputStream os, byte[] key) throws DrmException {
        try {
            // Exactly Frontier.HEADER_SIZE bytes are consumed before the body; IOUtils.read stops
            // short only at end of stream, leaving the rest of the array zero.
            byte[] bFileHead = new byte[Frontier.HEADER_SIZE];
            //读取文件头部信息
            IOUtils.read(is, bFileHead);
            //头部信息
            DrmFileHeadReader header = new DrmFileHeadReader(bFileHead);

            //判断文件加密标识
            if (!header.isEncryptFile()) {
                // A stream without the encrypted flag is rejected before any permission or key
                // check, so nothing is written to os.
                throw new DrmException("文件流非密文!");
            }

            //DRM文件信息
            DrmFileInfo drmFileInfo = header.readFileInfo();
            if (!verifyDecryptPermission(drmFileInfo)) {
                // Raised with the login name when no permission bit or identity matched.
                throw new DecryptDenialException(sdkInfo.getLoginName());
            }

            // The key digest is checked only when the header's checksum field equals
            // KEY_DIGEST_SUPPORT_MASK; otherwise no key check happens before decryption starts.
            if (drmFileInfo.getKeyCheckSum() == FileHeadBuilder.KEY_DIGEST_SUPPORT_MASK) {
                //计算校验值，与文件头中的密钥摘要比较
                int digestKeyValue = DrmFileHead.generatorKeyCheckNum(key);
                // On a mismatch the method throws before anything is written to os.
                if (digestKeyValue != header.readFileInfo().getKeyDigestValue()) {
                    throw new DrmException("密钥与文件不符,无法解密!");
                }
            }

            // The algorithm comes from the header, so the algorithm field plays no part in stream
            // decryption.
            byte algorithm = drmFileInfo.getAlgorithm();
            byte[] btHeaderKey = header.getHeaderKey();
            // Same derivation as encryption: the header key read from the stream plus the caller's
            // key gives the body key.
            byte[] btBodyKey = generateBodyKey(btHeaderKey, key);

            //读取文件内容解密
            long copySize = copyFileDataWithDecrypt(is, os, btBodyKey, algorithm);

            os.flush();

            // Returns the number of body bytes read from is after the header.
            return copySize;

        } catch (IOException e) {
            throw new DrmException(e);
        } catch (InvalidKeyException e) {
            throw new DrmException(e);
        }
    }


    /**
     * 加密文件
     *
     * @param srcFile 需要加密的源文件
     * @throws DrmException
     */
    public long encrytFile(File srcFile, FileHeadBuilder header, byte[] key) throws DrmException {
        // Delegates with a null file UUID.
        return encrytFile(srcFile, header, null, key);
    }


    /**
     * 加密文件
     *
     * @param srcFile  需要加密的源文件
     * @param fileUUID 文件UUID
     * @throws DrmException
     */
    public long encrytFile(File srcFile, FileHeadBuilder header, byte[] fileUUID, byte[] key) throws DrmException {
        //参数检查
        if (srcFile == null) {
            // Each precondition failure is logged and raised. Write access is required because the
            // result replaces the source file in place.
            DsmLogger.log(Level.SEVERE, "参数错误,加密文件为null");
            throw new DrmException("参数错误,加密文件为null");
        } else if (srcFile.isDirectory()) {
            DsmLogger.log(Level.SEVERE, "参数错误,加密文件" + srcFile.getAbsolutePath() + "为isDirectory");
            throw new DrmException("参数错误,加密文件" + srcFile.getAbsolutePath() + "为isDirectory");
        } else if (!srcFile.exists()) {
            DsmLogger.log(Level.SEVERE, "参数错误,加密文件" + srcFile.getAbsolutePath() + "不存在");
            throw new DrmException("参数错误,,加密文件" + srcFile.getAbsolutePath() + "不存在");
        } else if (!srcFile.canRead()) {
            DsmLogger.log(Level.SEVERE, "参数错误,加密文件" + srcFile.getAbsolutePath() + "不可读");
            throw new DrmException("参数错误,,加密文件" + srcFile.getAbsolutePath() + "不可读");
        } else if (!srcFile.canWrite()) {
            DsmLogger.log(Level.SEVERE, "参数错误,加密文件" + srcFile.getAbsolutePath() + "不可写");
            throw new DrmException("参数错误,,加密文件" + srcFile.getAbsolutePath() + "不可写");
        }

        //加密
        FileInputStream fis = null;
        FileOutputStream fos = null;
        long encryptSize = 0;
        //随机生成UUID
        String uuid = UUID.randomUUID().toString().replace("-", "");

        //临时文件
        File destFile = new File(srcFile.getParentFile(), uuid + "enc.tmp");
        // The temp file sits in the source's directory, named by a dash-free random UUID plus a
        // suffix. The source stays untouched until encryption into the temp file has finished.
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            encryptSize = encrypt(fis, fos, header, fileUUID, key);
        } catch (IOException e) {
            DsmLogger.log(Level.SEVERE, "IOException", e);
            // On failure the output stream is closed before the partial temp file is deleted.
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(destFile);
            throw new DrmException(e);
        } catch (DrmException de) {
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(destFile);
            throw de;
        } finally {
            //关闭流
            IOUtils.closeQuietly(fis);
            // closeQuietly accepts null and already closed streams, so closing again after a catch
            // block is harmless.
            IOUtils.closeQuietly(fos);
        }

        // copyFile overwrites the source's contents, and the finally block deletes the temp file
        // whether or not the copy succeeds.
        try {
            //使用生成的临时文件覆盖原文件
            FileUtils.copyFile(destFile, srcFile);
            // This is the plaintext size reported by the stream encrypt.
            return encryptSize;
        } catch (IOException e) {
            DsmLogger.log(Level.SEVERE, "IOException", e);
            throw new DrmException(e);
        } finally {
            //删除临时文件
            FileUtils.deleteQuietly(destFile);
        }
    }

    /**
     * 以文件方式解密,并将结果覆盖源文件
     *
     * @param srcFile 源文件
     * @throws DrmException
     */
    public long decrypt(File srcFile, byte[] key) throws DrmException {
        //参数检查
        if (srcFile == null) {
            // Same preconditions and temp-file scheme as encrytFile, with a different temp suffix.
            DsmLogger.log(Level.SEVERE, "参数错误, 解密文件为null");
            throw new DrmException("参数错误, 解密文件为null");
        } else if (srcFile.isDirectory()) {
            DsmLogger.log(Level.SEVERE, "参数错误, 解密文件" + srcFile.getAbsolutePath() + "为isDirectory");
            throw new DrmException("参数错误, 解密文件" + srcFile.getAbsolutePath() + "为isDirectory");
        } else if (!srcFile.exists()) {
            DsmLogger.log(Level.SEVERE, "参数错误, 解密文件" + srcFile.getAbsolutePath() + "不存在");
            throw new DrmException("参数错误, 解密文件" + srcFile.getAbsolutePath() + "不存在");
        } else if (!srcFile.canRead()) {
            DsmLogger.log(Level.SEVERE, "参数错误, 解密文件" + srcFile.getAbsolutePath() + "不可读");
            throw new DrmException("参数错误, 解密文件" + srcFile.getAbsolutePath() + "不可读");
        } else if (!srcFile.canWrite()) {
            DsmLogger.log(Level.SEVERE, "参数错误, 解密文件" + srcFile.getAbsolutePath() + "不可写");
            throw new DrmException("参数错误, 解密文件" + srcFile.getAbsolutePath() + "不可写");
        }

        long decryptSize = 0;

        //解密
        FileInputStream fis = null;
        FileOutputStream fos = null;

        //随机生成UUID
        String uuid = UUID.randomUUID().toString().replace("-", "");
        //临时文件
        File destFile = new File(srcFile.getParentFile(), uuid + "dec.tmp");

        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            // Delegates to the stream decrypt, so the header, permission and key checks all run
            // before the source can be replaced.
            decryptSize = decrypt(fis, fos, key);
        } catch (IOException e) {
            DsmLogger.log(Level.SEVERE, "IOException", e);
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(destFile);
            throw new DrmException(e);
        } catch (DrmException de) {
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(destFile);
            throw de;
        } finally {
            //关闭流
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }

        try {
            //使用生成的临时文件覆盖原文件
            FileUtils.copyFile(destFile, srcFile);
            return decryptSize;
        } catch (IOException e) {
            DsmLogger.log(Level.SEVERE, "IOException", e);
            throw new DrmException(e);
        } finally {
            //删除临时文件
            FileUtils.deleteQuietly(destFile);
        }
    }

    /**
     * 生成主体密钥
     *
     * @param headerKey     头部密钥(生成随机数)
     * @param enterpriseKey 源文件密钥
     * @return 文件主体密钥
     * @throws InvalidKeyException
     */
    public byte[] generateBodyKey(byte[] headerKey, byte[] enterpriseKey) throws InvalidKeyException {
        //生成文件内容密钥用于加密文件内容
        byte[] bodyKey = new byte[16];
        // The body key is always 16 bytes, whatever the length of enterpriseKey.
        int wKeySize = 16;
        // Copies only the first 16 bytes; a shorter key makes arraycopy throw
        // ArrayIndexOutOfBoundsException, and bytes beyond 16 play no part.
        System.arraycopy(enterpriseKey, 0, bodyKey, 0, wKeySize);
        // The copy is encrypted in place with the header key, using a fixed algorithm argument of
        // 0 independent of the algorithm field. Body-key derivation is therefore the same for
        // every file algorithm.
        CodeDecoder.encryptByteArraySimple(bodyKey, headerKey, (byte) 0);
        // enterpriseKey itself is not modified; only the copy is transformed.
        return bodyKey;
    }

    /**
     * 读取一个文件，使用密钥加密后写到另外的文件之中
     *
     * @param is        输入流
     * @param os        输出流
     * @param secretKey 密钥
     * @return
     * @throws InvalidKeyException
     */
    private long copyFileDataWithEncrypt(InputStream is, OutputStream os, byte[] secretKey) throws InvalidKeyException, IOException {
        long copySize = 0;
        int transBytes = 0;
        // Reads of any size go into the cache, and blocks of ENC_BLOCK_SIZE are taken out for
        // encryption, so chunking does not depend on how many bytes each read returns.
        ByteCache byteCache = new ByteCache();

        do {
            // Each read gets a new array, and addBytes receives the count of valid bytes alongside
            // it.
            byte[] readBuffer = new byte[MAX_IO_BUFFER_SIZE];
            transBytes = is.read(readBuffer);
            // At end of stream, whatever getOtherBytes returns is encrypted once as a final chunk,
            // which may be shorter than a block.
            if (transBytes == -1) {
                //需要写入缓存
                byte[] writeBuffer = byteCache.getOtherBytes();
                if (writeBuffer != null) {
                    //加密
                    CodeDecoder.encryptByteArraySimple(writeBuffer, secretKey, algorithm);
                    //写入
                    os.write(writeBuffer);
                }
                break;
            }
            // copySize sums the plaintext bytes read, e.g. reads of 4096 and 100 bytes give 4196.
            copySize += transBytes;
            //加密写入
            byteCache.addBytes(readBuffer, transBytes);
            // One getBytesBySize call per read; a null result writes nothing this round.
            byte[] writeBuffer = byteCache.getBytesBySize(ENC_BLOCK_SIZE);
            if (writeBuffer != null) {
                CodeDecoder.encryptByteArraySimple(writeBuffer, secretKey, algorithm);
                os.write(writeBuffer);
            }
        } while (true);

        return copySize;
    }

    /**
     * 读取一个文件，使用密钥解密后写到另外的文件之中
     *
     * @param is        输入流
     * @param os        输出流
     * @param secretKey 密钥
     * @return
     * @throws InvalidKeyException
     */
    private long copyFileDataWithDecrypt(InputStream is, OutputStream os, byte[] secretKey, byte algorithm) throws InvalidKeyException, IOException {

        long copySize = 0;
        int transBytes = 0;
        ByteCache byteCache = new ByteCache();

        // Mirrors the encrypting copy so that blocks line up at the same offsets from the start of
        // the body, but it uses the algorithm passed in from the header.
        do {
            byte[] readBuffer = new byte[MAX_IO_BUFFER_SIZE];
            transBytes = is.read(readBuffer);
            if (transBytes == -1) {
                //需要写入缓存
                byte[] writeBuffer = byteCache.getOtherBytes();
                if (writeBuffer != null) {
                    //解密
                    CodeDecoder.decryptByteArraySimple(writeBuffer, secretKey, algorithm);
                    //写入
                    os.write(writeBuffer);
                }
                break;
            }
            // Counts the bytes read from is, which is the value decrypt returns.
            copySize += transBytes;
            //解密写入
            byteCache.addBytes(readBuffer, transBytes);
            byte[] writeBuffer = byteCache.getBytesBySize(ENC_BLOCK_SIZE);
            if (writeBuffer != null) {
                CodeDecoder.decryptByteArraySimple(writeBuffer, secretKey, algorithm);
                os.write(writeBuffer);
            }
        } while (true);

        return copySize;
    }

    /**
     * 加密密文
     *
     * @param data    原文
     * @param fileKey 密钥
     * @return byte[] 加密结果
     * @throws DrmException
     */
    public byte[] encrypt(byte[] data, byte[] fileKey) throws DrmException, InvalidKeyException, IOException {
        byte[] result = null;
        // 加密输出
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            // The whole array is loaded into the cache up front, so the loop only drains it.
            ByteCache byteCache = new ByteCache();
            byteCache.addBytes(data);

            do {
                //加密写入
                byte[] writeBuffer = byteCache.getBytesBySize(ENC_BLOCK_SIZE);
                // When no full block remains, the rest is encrypted as one final chunk and the
                // loop ends, e.g. 2.5 blocks of data give two full blocks then a half block.
                if (writeBuffer == null) {
                    writeBuffer = byteCache.getOtherBytes();
                    if (writeBuffer != null) {
                        CodeDecoder.encryptByteArraySimple(writeBuffer, fileKey, algorithm);
                        bos.write(writeBuffer);
                    }
                    break;
                }
                // Unlike the stream methods, this writes no header and uses fileKey directly,
                // without generateBodyKey.
                CodeDecoder.encryptByteArraySimple(writeBuffer, fileKey, algorithm);
                bos.write(writeBuffer);
            } while (true);
            // Taken before the finally block closes the stream, so the full output is captured.
            result = bos.toByteArray();
        } finally {
            if (bos != null) {
                bos.flush();
            }
            IOUtils.closeQuietly(bos);
        }
        return result;
    }
}
