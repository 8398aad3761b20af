package io.github.ixtafen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "io.github.ixtafen";
  public static final String VERSION_NAME = "0.5.11";
  public static final int VERSION_CODE = 20;
  public static final String MOTOR = "nativo";
  // Repo de GitHub (owner/repo) de las actualizaciones.
  public static final String REPO_ACTUALIZACIONES = "usuario-ejemplo/NFSMW-Recompiled-Mobile";
  // Ediciones separadas por ';', cada una con sus campos separados por '|'.
  public static final String EDICIONES = "pal_es|PAL Espa\u00f1a|aad15fc218d034de3131f746e0b763dd8049a40dd676efc87667fcaf4fc72694|5|31|main|nativo/nfsmw_shaders.nfsp;usa|USA|aebdf3c14d1e4e4ed2c130d94bc1a0e97bd6d5bf39bdfdef33c3909c9cc4ba4c|1|103|main_usa|nativo/usa/nfsmw_shaders.nfsp;jpn|Jap\u00f3n|23af89d49a713ff948af7b9bc06557b06e94e8629adc40a29513ab6f5cafb33d|2|53|main_jpn|nativo/jpn/nfsmw_shaders.nfsp;pal_de|PAL Alemania|23ece29d18724ea28971d52f936964d127148bd2359ff24795da7442b9069bf4|3|24|main_pal_de|nativo/pal_de/nfsmw_shaders.nfsp;pal_it|PAL Italia|acb09332bcafc15e8e21dc15062f1963804a3176fa4db48fea7f6c8afbdff066|6|50|main_pal_it|nativo/pal_it/nfsmw_shaders.nfsp;pal_en|PAL Reino Unido|e2ea2ff11bf84cb30430d824d7bfe699a3acf3e7400d21b9a7c938e3d7a10474|1|35|main_pal_en|nativo/pal_en/nfsmw_shaders.nfsp";
  public static final boolean CON_JUEGO = true;
  public static final boolean REGISTRO = false;
}
