package cn.dradavo.mapzone.bean;

/**
 * The renderer a data class (DataClassBean) is drawn with, as the class carries it between the
 * screens; nothing of the program reads into it yet.
 */
public class RendererInf {
}
