// Stand-in for Minecraft's main Framebuffer (class_276): a real FBO with an RGBA8 colour texture
// and a 24-bit depth texture.
package net.minecraft;

import static org.lwjgl.opengl.GL30.*;

public class class_276 {
    public final int field_1476;
    public final int field_1480;
    public final int field_1477;
    private final int colorAttachment;
    private final int depthAttachment;

    public class_276(int width, int height) {
        field_1480 = width;
        field_1477 = height;
        colorAttachment = texture(GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE);
        depthAttachment = texture(GL_DEPTH_COMPONENT24, GL_DEPTH_COMPONENT, GL_FLOAT);
        field_1476 = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, field_1476);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorAttachment, 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depthAttachment, 0);
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Main framebuffer incomplete");
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    private int texture(int internalFormat, int format, int type) {
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, field_1480, field_1477, 0, format, type, 0L);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glBindTexture(GL_TEXTURE_2D, 0);
        return texture;
    }

    public int method_30277() { return colorAttachment; }
    public int method_30278() { return depthAttachment; }

    public void method_1235(boolean setViewport) {
        glBindFramebuffer(GL_FRAMEBUFFER, field_1476);
        if (setViewport) glViewport(0, 0, field_1480, field_1477);
    }
}
